// Stand-in for the IDE platform's SdkAdditionalData: only what this project calls.
package com.intellij.openapi.projectRoots

interface SdkAdditionalData

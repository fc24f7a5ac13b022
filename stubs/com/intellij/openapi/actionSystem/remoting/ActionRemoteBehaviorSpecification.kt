// Stand-in for the IDE platform's ActionRemoteBehaviorSpecification: only what this project calls.
package com.intellij.openapi.actionSystem.remoting

interface ActionRemoteBehaviorSpecification {
  interface Frontend : ActionRemoteBehaviorSpecification
}

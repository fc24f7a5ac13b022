// Stand-in for the IDE platform's trial promotion page kinds: only what this project calls.
package com.intellij.platform.trialPromotion

enum class TrialPageKind { TRIAL_STARTED, TRIAL_ACTIVE, TRIAL_EXPIRING_TODAY, TRIAL_ENDED, TRIAL_ERROR, TRIAL_AVAILABLE, FREE }

// Stand-in for the consent SDK's TCF UI layer (which no registry here serves): the screen a TCF
// decision was given on, written into the TC string's consent screen field (ordinal + 1).
package com.usercentrics.sdk.services.tcf

enum class TCFDecisionUILayer { FIRST_LAYER, SECOND_LAYER }

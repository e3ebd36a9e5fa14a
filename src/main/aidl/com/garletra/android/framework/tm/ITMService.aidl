package com.garletra.android.framework.tm;

import android.os.Bundle;

// The TM service: requests travel in the Bundle under TMServiceImpl.IN_PARAM, answers are
// written back into it under TMServiceImpl.OUT_PARAM. Each call returns 0 or a TmError code.
interface ITMService {
    int processTM(inout Bundle params);
    int processToken(String tuid, inout Bundle params);
    int tokens(inout List<String> tuids);
}

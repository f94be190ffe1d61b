// Stand-in for the maker's licence-server client library (com.sylerex.michelin), which can't be
// had: the callback its inspector answers through.
package com.sylerex.michelin;

public interface MichelinInspectorCallback {
    enum InspectionErrorCode {
    }

    void giveStar(int reason);

    void doNothing(int inspectStatus, int reason);

    void noStar(int state);

    void inspectionError(InspectionErrorCode errorCode);
}

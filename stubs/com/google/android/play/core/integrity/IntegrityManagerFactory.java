/*
 * Stand-in for the Play Integrity client. The real one asks the Play Store app and Google's
 * attestation servers, which can't run here; this one answers locally (see StandardIntegrityManager).
 */
package com.google.android.play.core.integrity;

import android.content.Context;

public class IntegrityManagerFactory {
    public static StandardIntegrityManager createStandard(Context context) {
        return new StandardIntegrityManager();
    }
}

package jp.gr.java_conf.dbit.admanager;

import com.amazon.device.ads.AdError;

/**
 * Maps ErrorCode ordinals to case numbers: 0→1, 3→2, 1→3, 2→4. Ordinal 4 stays 0, meaning no case.
 * The array length must cover every ordinal.
 */
public class AdAmazon$3 {
    public static final int[] $SwitchMap$com$amazon$device$ads$AdError$ErrorCode;

    static {
        AdError.ErrorCode.values();
        $SwitchMap$com$amazon$device$ads$AdError$ErrorCode = new int[5];
        try {
            $SwitchMap$com$amazon$device$ads$AdError$ErrorCode[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$amazon$device$ads$AdError$ErrorCode[3] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            $SwitchMap$com$amazon$device$ads$AdError$ErrorCode[1] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            $SwitchMap$com$amazon$device$ads$AdError$ErrorCode[2] = 4;
        } catch (NoSuchFieldError e4) {
        }
    }
}

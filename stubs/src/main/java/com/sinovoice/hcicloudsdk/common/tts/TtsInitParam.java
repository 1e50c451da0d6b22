// Stand-in for the Sinovoice hcicloud SDK's TtsInitParam.
package com.sinovoice.hcicloudsdk.common.tts;

import com.sinovoice.hcicloudsdk.common.HciParam;

public class TtsInitParam extends HciParam {
}

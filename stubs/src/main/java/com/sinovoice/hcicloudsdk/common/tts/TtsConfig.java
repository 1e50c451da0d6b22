// Stand-in for the Sinovoice hcicloud SDK's TtsConfig.
package com.sinovoice.hcicloudsdk.common.tts;

import com.sinovoice.hcicloudsdk.common.HciParam;

public class TtsConfig extends HciParam {
}

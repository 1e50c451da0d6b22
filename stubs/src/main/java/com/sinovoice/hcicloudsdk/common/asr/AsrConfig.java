// Stand-in for the Sinovoice hcicloud SDK's AsrConfig.
package com.sinovoice.hcicloudsdk.common.asr;

import com.sinovoice.hcicloudsdk.common.HciParam;

public class AsrConfig extends HciParam {
}

// Stand-in for the Sinovoice hcicloud SDK's AsrInitParam.
package com.sinovoice.hcicloudsdk.common.asr;

import com.sinovoice.hcicloudsdk.common.HciParam;

public class AsrInitParam extends HciParam {
}

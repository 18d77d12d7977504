/*
 * Callback that receives each request once it is completely decoded.
 */
package com.apple.transporter.commlink.framing;

import com.apple.transporter.commlink.TCSException;
import com.apple.transporter.commlink.TCSRequest;

public interface TCSFrameDecoderDelegate {
	public void decoderDidReceiveRequest(TCSRequest frame) throws TCSException;
}

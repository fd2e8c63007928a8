package com.prilano.phoenix.driver.base;

import com.prilano.phoenix.driver.entity.CallInfo;
import com.prilano.phoenix.driver.vxml.VXML;

/**
 * The base of the call flow pages: the footer adds the page's application event catches.
 */
public abstract class BaseCallFlow extends BaseServletExtension {
	private static final long serialVersionUID = 1L;

	public abstract VXML catchApplicationEvents(VXML vxml, CallInfo ci) throws Exception;

	@Override
	public VXML addDocumentFooter(VXML vxml, CallInfo ci) throws Exception {
		catchApplicationEvents(vxml, ci);

		return super.addDocumentFooter(vxml, ci);
	}
}

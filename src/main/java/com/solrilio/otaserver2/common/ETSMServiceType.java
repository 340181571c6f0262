package com.solrilio.otaserver2.common;

/**
 * loadInstall, deleteApp, loadPKG and deletePKG match OTARequest request-type strings.
 */
public enum ETSMServiceType {
	loadInstall,
	instantiate,
	deleteApp,
	loadPKG,
	deletePKG,
	createSD,
	extraditeApp,
	register4update;
	
}

package com.solrilio.otaserver2.common;

/**
 * loadInstall, deleteApp, loadPKG, deletePKG and deleteSD match OTARequest request-type strings.
 */
public enum ETSMServiceType {
	loadInstall,
	instantiate,
	deleteApp,
	loadPKG,
	deletePKG,
	createSD,
	deleteSD,
	extraditeApp,
	register4update;
	
}

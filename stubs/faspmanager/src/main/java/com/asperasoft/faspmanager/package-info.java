// Stand-in for the FASP manager library (com.asperasoft.faspmanager), which cannot be had: only the
// members the Aspera transport (012) calls.
@org.osgi.annotation.versioning.Version("1.0.0")
package com.asperasoft.faspmanager;

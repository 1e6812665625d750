/*
 * Packager that adds nothing to the bundle at any stage. Its _prePackage and _package overloads
 * take no Config and return at once, and both abstract hooks are empty. If the inherited
 * Config-taking entry points are called instead, a TextML connection is still opened and closed,
 * but the bundle is left unchanged.
 */
package com.galveto.outputgenerator.packager;

import com.ixia.textmlserver.IxiaDocBaseServices;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.exceptions.UnknownDocumentException;
import com.galveto.outputgenerator.model.Bundle;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;

/**
 * Pseudo packager, used when nothing needs to be packaged.
 */
public class NullPackager extends Packager {

	/**
	 * This overload and the next have different signatures from Packager's _prePackage(Bundle,
	 * Config) and _package(Bundle, Config, IProgressMonitor). They add entry points and do not
	 * replace the inherited ones.
	 */
	public void _prePackage(Bundle bundle) throws SystemException {
		//do nothing
	}

	public void _package(Bundle bundle, IProgressMonitor monitor) throws SystemException {
		//do nothing
    }

	/* (non-Javadoc)
      * @see com.galveto.outputgenerator.packager.Packager#packageInternal(com.ixia.textmlserver.IxiaDocBaseServices, com.galveto.outputgenerator.model.Bundle, com.galveto.utils.remoteprogressmonitor.IProgressMonitor)
      */
	protected void packageInternal(IxiaDocBaseServices docbaseService, Bundle bundle, IProgressMonitor monitor)
			throws SystemException, UnknownDocumentException {
		//do nothing
	}

	/* (non-Javadoc)
      * @see com.galveto.outputgenerator.packager.Packager#prePackageInternal(com.ixia.textmlserver.IxiaDocBaseServices, com.galveto.outputgenerator.model.Bundle)
      */
	protected void prePackageInternal(IxiaDocBaseServices docbaseService, Bundle bundle) throws SystemException, UnknownDocumentException {
		//do nothing
	}
}

/*
 * Rendering here only logs and adds the document to the shared StackManager stack; Renderer.run
 * then releases this renderer's count in RenderingManager.
 */
package com.galveto.outputgenerator.renderers;

import com.galveto.outputgenerator.collections.StackManager;

import org.apache.log4j.Logger;

public class Renderex extends Renderer {

	private static Logger logger = Logger.getLogger(Renderex.class);

	@Override
	public void render() {
		logger.info("Starting thread "+name+".");
		logger.debug(name+" Rendering document "+document.getDocumentid());
		StackManager.getInstance().getStack().add(document);
		logger.info("End of thread "+name);
	}

}

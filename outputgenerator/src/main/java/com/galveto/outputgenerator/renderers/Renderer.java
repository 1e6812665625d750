package com.galveto.outputgenerator.renderers;

import com.galveto.outputgenerator.Document;

public abstract class Renderer implements Runnable {

	protected Document document;
	protected String name;

	public static final String TEMP = "temp";

	@Override
	public void run() {
		// The renderer's slot in RenderingManager is released once render returns or throws.
		try {
			render();
		} finally {
			RenderingManager.removeRenderer(name);
		}
	}

	protected abstract void render();
}

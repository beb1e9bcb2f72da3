/*
 * Eagerly created singleton holding a one-thread pool, so submitted image downloads run one at a
 * time in submission order.
 */
package com.obtenor.online.apps.inc.vobeapp.service.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloadExecutor {

	private static final ImageDownloadExecutor INSTANCE = new ImageDownloadExecutor();

	public static ImageDownloadExecutor getInstance() {
		return INSTANCE;
	}

	private ExecutorService imageLoadingExecutor;

	private ImageDownloadExecutor() {
		imageLoadingExecutor = Executors.newFixedThreadPool(1);
	}

	public void submit(Runnable aRunnable) {
		imageLoadingExecutor.submit(aRunnable);
	}

}

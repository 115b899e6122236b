/*
 * Lets an adapter pull more rows from its source one page at a time.
 */
package com.dormedor.aam.services.provider;

/**
 * Feeds an adapter page by page: asked for the next page when the last row is drawn.
 */
public interface ILIPagerProvider {

	void loadNextPage();
}

package it.smart21.android.model;

import java.util.List;

/**
 * Client of FacebookPagesLoader must implement this interface
 */
public interface FacebookPagesLoaderDelegate
{
    /**
     * Receives the loaded pages, or an error message when loading failed.
     */
    void pagesLoaded(List<FacebookPage> facebookPages, String error_message);
}

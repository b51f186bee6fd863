/*
 * Single-method callback; TranslateDownloaded receives the language as a plain string.
 */
package com.garvovex.mydolphin.listeners;

public interface OnTranslateDownloaded {

    void TranslateDownloaded(String language);
}

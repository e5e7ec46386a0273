package com.dradario.relaxoplayer.player;

/**
 * Интерфейс для обратного вызова завершения парсинга.
 */
public interface Parser$ParsingFinishedListener {
    /**
     * Вызывается, когда парсер завершает обработку.
     */
    void onParsingFinished(int seconds, byte[] hash);
}

package com.dradario.relaxoplayer.player;

public class Parser {
/**
 * Интерфейс для обратного вызова завершения парсинга.
 */
public interface ParsingFinishedListener {
    /**
     * Вызывается, когда парсер завершает обработку.
     */
    void onParsingFinished(int seconds, byte[] hash);
}
}

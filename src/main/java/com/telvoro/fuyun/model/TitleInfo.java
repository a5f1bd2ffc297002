/*
 * Plain holder for a single public, mutable title text string.
 */
package com.telvoro.fuyun.model;

public class TitleInfo {
    public String text;
}

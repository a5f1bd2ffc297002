/*
 * Mutable cell record whose fields GridMenuAdapter reads and writes directly.
 */
package com.telvoro.fuyun.gridmenu;

public class GridMenuItem {
    public int type;
    public String text;
    public String count;
    public String subtitle;
    public int imageRes;
}

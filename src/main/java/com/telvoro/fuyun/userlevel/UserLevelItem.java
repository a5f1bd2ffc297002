/*
 * Mutable row record; type selects the layout and visibility sets the badge.
 */
package com.telvoro.fuyun.userlevel;

public class UserLevelItem {
    public int type;
    public String title;
    public String value;
    public int visibility;
    public int imageRes;
}

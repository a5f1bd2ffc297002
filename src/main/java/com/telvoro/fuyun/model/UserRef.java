/*
 * Plain holder for a single public, mutable user name string.
 */
package com.telvoro.fuyun.model;

public class UserRef {
    public String name;
}

/*
 * Plain holder for one public, mutable image label string.
 */
package com.telvoro.fuyun.model;

public class ImageRef {
    public String label;
}

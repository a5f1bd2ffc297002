/*
 * Plain holder for a name, URL, page number and total.
 */
package com.telvoro.fuyun.model;

public class PagingInfo {
        public String name;
        public String url;
        public int page;
        public int total;
}

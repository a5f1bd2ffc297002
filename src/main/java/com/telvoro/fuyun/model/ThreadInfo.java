/*
 * Plain holder for a thread's title, content, date and author strings.
 */
package com.telvoro.fuyun.model;

public class ThreadInfo {

        public String title;
        public String content;
        public String date;
        public String author;

}

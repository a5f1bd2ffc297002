// Stand-in for Xiaomi MiPush's LoggerInterface: the two log methods the app implements.
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void log(String content);

    void log(String content, Throwable t);
}

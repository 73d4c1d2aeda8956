package unnamed;

/**
 * 日志工具类，用于调试输出
 * 将所有日志输出到控制台，便于开发调试
 */
public final class Log {
    /**
     * 私有构造函数，防止实例化
     */
    private Log() {
    }
    
    /**
     * 输出字符串日志
     * @param message 日志消息内容
     */
    public static final void log(String message) {
        System.out.println("Debug:" + message);
    }
    
    /**
     * 输出整型数值日志
     * @param value 要输出的整数值
     */
    public static final void logInt(int value) {
        log("" + value);
    }
}

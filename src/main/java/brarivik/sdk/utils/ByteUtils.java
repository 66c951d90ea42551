/*
 * Converts between Java numbers and raw bytes in either byte order, where isLittle puts the least
 * significant byte at the lowest index. The float methods reuse the int ones through IEEE 754 bit
 * patterns, and getSub copies a slice. Bounds are left to Java's own array checks.
 */
package brarivik.sdk.utils;

public class ByteUtils {
    /**
     * 从字节数组到浮点
     * <p>
     * 描述：直接使用字节创建一个浮点变量，简化float浮点类型数据读取，使其和short类似调用
     *
     * @param input 待转换的字节数组
     * @param pos   字节数组的开始位置
     * @return 从字节数组中截取的浮点数
     */
    public static float byte2float(byte[] input, int pos, boolean isLittle) {
        // Big-endian {0x3F, 0x80, 0x00, 0x00} gives bits 0x3F800000, which is 1.0f.
        int value = byte2int(input, pos, isLittle);
        return Float.intBitsToFloat(value);
    }

    /**
     * 0x1234 gives {0x34, 0x12} when isLittle and {0x12, 0x34} otherwise.
     */
    public static byte[] short2byte(short value, boolean isLittle) {
        byte[] ret = new byte[2];
        if (isLittle) {
            ret[1] = (byte) ((value >> 8) & 0xff);
            ret[0] = (byte) ((value >> 0) & 0xff);
        } else {
            ret[0] = (byte) ((value >> 8) & 0xff);
            ret[1] = (byte) ((value >> 0) & 0xff);
        }
        return ret;
    }

    /**
     * The result is unsigned, from 0 to 65535: {0xFF, 0xFF} gives 65535, not -1, so cast it to
     * short for a signed value. Masking after each shift stops a negative byte's sign extension
     * from spreading into the upper bits.
     */
    public static int byte2Short(byte[] buff, int pos, boolean isLittle) {
        int value = 0;
        if (isLittle) {
            value = (buff[pos + 1] << 8) & 0xFF00 |
                    (buff[pos + 0]) & 0xFF;
        } else {
            value = (buff[pos + 0] << 8) & 0xFF00 |
                    (buff[pos + 1]) & 0xFF;
        }
        return value;

    }

    /**
     * 从字节数组到整数
     * <p>
     * 描述：直接使用字节创建一个整型变量，简化int整数类型数据读取，使其和short类似调用
     *
     * @param buff 待转换的字节数组
     * @param pos  字节数组的开始位置
     * @return 从字节数组中截取的整数
     */
    public static int byte2int(byte[] buff, int pos, boolean isLittle) {
        // Each term is masked before the OR, since & binds tighter than |. Big-endian {0x00, 0x00,
        // 0x01, 0x80} gives 384, where an unmasked 0x80 would set every upper bit.
        int value = 0;
        if (isLittle) {
            value = (buff[pos + 3] << 24) & 0xFF000000 |
                    (buff[pos + 2] << 16) & 0x00FF0000 |
                    (buff[pos + 1] << 8) & 0x0000FF00 |
                    (buff[pos + 0]) & 0xFF;
        } else {
            value = (buff[pos + 0] << 24) & 0xFF000000 |
                    (buff[pos + 1] << 16) & 0x00FF0000 |
                    (buff[pos + 2] << 8) & 0x0000FF00 |
                    (buff[pos + 3]) & 0xFF;
        }
        return value;
    }

    /**
     * 将浮点数转换为字节流
     * <p>
     * 描述：将浮点数float按照IEEE-754标准转换成字节数据，并保存到字节数组中
     *
     * @param buffer 用来保存结果的字节数组
     * @param pos    字节数组的开始位置
     * @param value  待转换的浮点数
     */
    public static void float2byte(byte[] buffer, int pos, float value, boolean isLittle) {
        int intBits = Float.floatToIntBits(value);
        int2byte(buffer, pos, intBits, isLittle);
    }

    /**
     * 将整数转换为字节流
     * <p>
     * 描述：将通用的Int整数值转换成字节数据
     *
     * @param buffer 用来保存结果的字节数组
     * @param pos    在数组中保存整数值的起始位置
     * @param value  将要保存的整数值
     */
    public static void int2byte(byte[] buffer, int pos, int value, boolean isLittle) {
        // The buffer must have room up to pos + 3. The little-endian branch writes the highest
        // index first, so a buffer that is too short fails before any byte changes; the big-endian
        // branch may leave earlier bytes written.
        if (isLittle) {
            buffer[3 + pos] = (byte) ((value >> 24) & 0xFF);
            buffer[2 + pos] = (byte) ((value >> 16) & 0xFF);
            buffer[1 + pos] = (byte) ((value >> 8) & 0xFF);
            buffer[0 + pos] = (byte) ((value >> 0) & 0xFF);
        } else {
            buffer[0 + pos] = (byte) ((value >> 24) & 0xFF);
            buffer[1 + pos] = (byte) ((value >> 16) & 0xFF);
            buffer[2 + pos] = (byte) ((value >> 8) & 0xFF);
            buffer[3 + pos] = (byte) ((value >> 0) & 0xFF);
        }
    }


    /**
     * 截取子数组
     */
    public static byte[] getSub(byte data[], int pos, int len) {
        // Throws if pos + len runs past the end of data; len 0 returns an empty array.
        byte[] ret = new byte[len];
        System.arraycopy(data, pos, ret, 0, len);
        return ret;
    }
}

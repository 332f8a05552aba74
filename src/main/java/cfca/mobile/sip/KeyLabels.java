/*
 * Fixed key captions for the secure keyboard: three QWERTY letter rows and four symbol rows.
 */
package cfca.mobile.sip;

/**
 * 安全键盘的按键文字。符号四行合起来是32个可打印ASCII标点，按ASCII顺序排列。
 */
final class KeyLabels {

    static final char[] firstLetterRow = {'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p'};

    static final char[] secondLetterRow = {'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l'};

    static final char[] thirdLetterRow = {'z', 'x', 'c', 'v', 'b', 'n', 'm'};

    /**
     * The symbol rows continue one another in ASCII order from '!' to '~', leaving out letters,
     * digits and space, and KeyboardTest checks this by reading the keys in id order.
     */
    static final char[] firstSymbolRow = {'!', '"', '#', '$', '%', '&', '\'', '(', ')', '*'};

    static final char[] secondSymbolRow = {'+', ',', '-', '.', '/', ':', ';', '<', '='};

    static final char[] thirdSymbolRow = {'>', '?', '@', '[', '\\', ']', '^', '_'};

    static final char[] fourthSymbolRow = {'`', '{', '|', '}', '~'};

    private KeyLabels() {
    }
}

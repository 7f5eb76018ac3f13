package ru.zenrenix.tmtaxicaller.id1404.utils;

/**
 * Класс содержит общие методы для работы со строками
 */
public class StringUtils {

    /**
     * Возвращает слово соответствующее числу
     * например, любое из слов "минута", "минуты", "минут"
     * @param count - число для которого нужно подобрать слово
     * @param words - варианты склонения в виде строкового массива 3 составляющий
     * @return - подобранное слово
     */
    public static String getWordByCount(int count, String[] words) {
        // если 10-20 (и 110-120, 210-220...), то всегда третий вариант
        if (10 <= count % 100 && count % 100 <= 20)
            return words[2];

        // Russian plural rule. Last digit 1 gives words[0], 2–4 give words[1], anything else gives
        // words[2]. Examples: 21 gives words[0], 23 gives words[1], 25 gives words[2].
        switch (count % 10) {
            case 1:
                return words[0];

            case 2:
                return words[1];

            case 3:
                return words[1];

            case 4:
                return words[1];

            default:
                return words[2];
        }
    }

    /**
     * Переводит первую букву строки в верхний регистр
     */
    public static String capitalize(String source) {
        // Both null and empty input return "", never null.
        if ((source != null) && (source.length() != 0)) {
            StringBuilder stringBuilder = new StringBuilder(source);
            stringBuilder.setCharAt(0, Character.toUpperCase(stringBuilder.charAt(0)));
            return stringBuilder.toString();
        }
        return "";
    }

    /**
     * Убирает из строки все символы, кроме цифр; знак '+' заменяется на %2B
     * @param source - строка телефона со всеми необработанными символами
     * @return - возвращается очищенный телефон
     */
    public static String cleanPhoneNumber(String source){
        // source must be non-null.
        StringBuilder stringBuilder = new StringBuilder(source);
        for (int i = 0; i < stringBuilder.length(); i++){
            char digit = stringBuilder.charAt(i);
            if ('0' <= digit && digit <= '9')
                continue;       // skip digit
            switch (digit){
                case '+':
                    // '+' is replaced by its URL-encoded form. The index then skips past the
                    // inserted "%2B" so those characters are not removed. For example, "+7 (900)"
                    // becomes "%2B7900".
                    stringBuilder.deleteCharAt(i);
                    stringBuilder.insert(i, "%2B");
                    i += "%2B".length() - 1;
                    break;

                default:
                    stringBuilder.deleteCharAt(i);
                    // Deleting shifts the next character into position i, so i is stepped back to
                    // examine it.
                    i--;
                    break;
            }
            }

        return stringBuilder.toString();
    }

    public static String extractCity(String subTitleAddressString){
        // Returns the text before the first comma, or the whole string if there is none. For
        // example, "C, street" gives "C".
        if (subTitleAddressString.contains(",")){
            int delimeterIndex = subTitleAddressString.indexOf(",");
            return subTitleAddressString.substring(0, delimeterIndex);
            }
        else
            return subTitleAddressString;
    }
}

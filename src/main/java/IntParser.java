public class IntParser {

    public static int parseInt(String text) {
        return Integer.parseInt(text);
    }
}

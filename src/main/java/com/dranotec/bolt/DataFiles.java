package com.dranotec.bolt;

import com.dranotec.bolt.platform.AesCrypto;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Utility methods for writing/reading local files.
 */
public final class DataFiles {

    public static Registry dataRegistry;
    public static boolean useDataRegistry = false;

    /**
     * Converts spaces, braces, and carriage returns, to reserved words.  Used
     * to escape fields for subsequent writes.
     *
     * @param str The string to escape
     * @return The resulting string, with subsitutions made.
     */
    public static String escape(String str) {
        String ret = new String(str);
        ret = ret.replace(" ", "%SP%");
        ret = ret.replace("\r\n", "%BR%");
        ret = ret.replace("\n", "%BR%");
        ret = ret.replace("<", "%LB%");
        ret = ret.replace(">", "%RB%");
        return ret;
    }

    /**
     * Writes an object to the local storage file.
     *
     * @param filename Name of the file to write to
     * @param obj      The object to write
     * @return if it was a success.
     */
    public static boolean saveObject(String filename, BoltObject obj) {
        TagDataWriter tdw = new TagDataWriter();
        obj.serialize(tdw);
        return DataFiles.writeFile(filename, tdw.getText());
    }

    private static boolean writeFile(String filename, String data_) {
        boolean fail_ = false;
        // random key of letters, digits and a few of '+', '/', '='; never contains 'D'
        int k1 = MathUtil.randomInt(30, 60);
        String k2 = "";
        for (int i = 0; i < k1; i++) {
            float x = (float) Math.random();
            int nc;
            if (x <= 0.05f) {
                switch (MathUtil.randomInt(0, 2)) {
                    case 0:
                        nc = '+';
                        break;
                    case 1:
                        nc = '/';
                        break;
                    case 2:
                        nc = '=';
                        break;
                    default:
                        nc = 'D';
                        break;
                }
            } else if (x <= 0.3f) {
                nc = MathUtil.randomInt('0', '9');
            } else {
                do {
                    nc = MathUtil.randomInt('A', 'z');
                } while (nc == 'D' || nc > 90 && nc < 97);
            }
            k2 += (char) nc;
        }
        int base_ = MathUtil.randomInt('a', 'z');
        // file content: "E&*", a random letter, the encoded data, "D" and the reversed key
        String em = "E&*" + (char) base_ + AesCrypto.encrypt(data_, k2) + "D" + new StringBuilder(k2).reverse().toString();
        if (Engine.platformType != Platform.ANDROID) {

            try {
                FileWriter fw = new FileWriter(filename);
                try {
                    fw.write(em);
                } catch (Exception err0) {
                    fail_ = true;

                    if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
                        Logger.logMessage("Failed to write to file (A): " + filename);
                    StringWriter errors = new StringWriter();
                    err0.printStackTrace(new PrintWriter(errors));
                    GameError ge = GameError.fromKey("file_write_fail");
                    ge.addDetail(errors.toString());
                    Event.post(EventType.ERROR, "file_write_fail", ge);
                } finally {
                    Logger.logMessage("Wrote to file and closed writer: " + filename);
                    fw.close();
                }
            } catch (Exception err) {
                fail_ = true;

                if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
                    Logger.logMessage("Failed to write to file (B): " + filename);
                StringWriter errors = new StringWriter();
                err.printStackTrace(new PrintWriter(errors));
                GameError ge = GameError.fromKey("file_write_fail");
                ge.addDetail(errors.toString());
                Event.post(EventType.ERROR, "file_write_fail", ge);
            }
        } else {
            try {
                com.badlogic.gdx.Gdx.files.local(filename).writeString(em, false); // secondparam append
            } catch (Exception err) {
                fail_ = true;

                if (Logger.debugMode || Engine.platformType == Platform.DESKTOP)
                    Logger.logMessage("Failed to write to file (C): " + filename);
                StringWriter errors = new StringWriter();
                err.printStackTrace(new PrintWriter(errors));
                GameError ge = GameError.fromKey("file_write_fail");
                ge.addDetail(errors.toString());
                Event.post(EventType.ERROR, "file_write_fail", ge);
            }
        }
        return !fail_;
    }

    /**
     * Converts reserved constants back into plain characters.  Reverses the
     * escape() method.
     *
     * @param str The string to unescape
     * @return The string without reserved characters.
     */
    public static String unescape(String str) {
        String ret = new String(str);
        ret = ret.replace("%SP%", " ");
        ret = ret.replace("%BR%", "\n");
        ret = ret.replace("%LB%", "<");
        ret = ret.replace("%RB%", ">");
        return ret;
    }

    /**
     * Make sure that there are no illegal characters like \ / : * ? "
     * < > | in the filename
     */
    public static boolean isValidFileName(String str) {
        if (str.equals("")) return false;
        for (int i = 0; i < str.length(); i++) {
            char n = str.charAt(i);
            if (n == '\\' || n == '/' || n == ':' || n == '*'
                || n == '?' || n == '"' || n == '<' || n == '>'
                || n == '|'
                || n == '\r'
                || n == '\n') {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes a valid filename's extension.
     */
    public static String stripExtension(String s) {
        int l = s.lastIndexOf('.');
        if (l <= 0 || s.charAt(l - 1) == '.') {
            return s;
        }
        return s.substring(0, s.lastIndexOf('.'));
    }

    /**
     * Returns the file
     * extension, which is any letters after the last dot.
     */
    public static String getExtension(String s) {
        int i = s.lastIndexOf('.');
        if (i < 0) {
            return "";
        }
        return s.substring(i + 1);
    }

    public static void deleteFile(String filename) {
        com.badlogic.gdx.Gdx.files.local(filename).delete();
    }

    /**
     * Creates an object from its serialized data
     *
     * @param filename the serialized data to load
     * @return The object, or null if the tag is unknown.
     */
    public static BoltObject loadObject(String filename) {
        BoltObject ret = null;
        if (DataFiles.dataRegistry != null) {
            ret = DataFiles.dataRegistry.create(filename);
            if (ret != null) {
                return ret;
            }
        }
        String start = new TagDataReader(filename).getRootTag();
        if (start.equals("<BoltObject>")) {
            ret = BoltObject.parse(filename);
        } else if (start.equals("<DrawableObject>")) {
            ret = DrawableObject.load(filename);
        } else if (start.equals("<Line>")) {
            ret = Line.parse(filename);
        } else if (start.equals("<Polygon>")) {
            ret = Polygon.deserialize(filename);
        } else if (start.equals("<Text>")) {
            ret = TextLabel.fromString(filename);
        } else if (start.equals("<InputText>")) {
            ret = InputText.parse(filename);
        } else if (start.equals("<CButton>")) {
            ret = ButtonNode.parse(filename);
        } else if (start.equals("<CValue>")) {
            ret = ValueNode.parse(filename);
        } else {
            GameError e = GameError.fromKey("data_bad_tag");
            e.addDetail("Tag: " + start);
            Event.post(EventType.ERROR, "data_bad_tag", e);
        }
        return ret;
    }

}

/*
 * Stand-in for the licence and ID-card recognition server (/icr/recognize_vehicle_license,
 * /icr/recognize_id_card): the uploaded image (multipart field crop_image, or the whole body) goes
 * to the tesseract OCR command (chi_sim+eng) and the fields are picked out of its text by their
 * printed labels (Chinese or English). Answers carry type "vehicle_license" or "id_card".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecognitionApi {
    /** Field name, then its labels; fields marked with * are codes (no spaces, upper case). */
    private static final String[][] VEHICLE = {
            {"*vehicle_license_main_plate_num", "号牌号码", "Plate No"},
            {"vehicle_license_main_vehicle_type", "车辆类型", "Vehicle Type"},
            {"vehicle_license_main_owner", "所有人", "Owner"},
            {"address", "住址", "Address"},
            {"vehicle_license_main_user_character", "使用性质", "Use Character"},
            {"vehicle_license_main_model", "品牌型号", "Model"},
            {"*vehicle_license_main_vin", "车辆识别代号", "VIN"},
            {"*vehicle_license_main_engine_no", "发动机号码", "Engine No"},
            {"vehicle_license_main_register_date", "注册日期", "Register Date"},
            {"issue_date", "发证日期", "Issue Date"}};
    private static final String[][] ID_CARD = {
            {"id_card_main_name", "姓名", "Name"},
            {"id_card_main_sex", "性别", "Sex"},
            {"id_card_main_nation", "民族", "Nation"},
            {"id_card_main_address", "住址", "Address"},
            {"*id_card_main_id_number", "公民身份号码", "ID No"}};

    static void register(StandInServer server) {
        server.route("/icr/recognize_vehicle_license", ex -> answer(ex, "vehicle_license", VEHICLE));
        server.route("/icr/recognize_id_card", ex -> answer(ex, "id_card", ID_CARD));
    }

    private static void answer(HttpExchange ex, String type, String[][] fields) throws IOException {
        byte[] image = image(ex);
        if (image == null) {
            StandInServer.send(ex, 400, "no crop_image");
            return;
        }
        try {
            StandInServer.send(ex, 200, fields(ocr(image), type, fields).toString());
        } catch (JSONException | InterruptedException e) {
            StandInServer.send(ex, 500, e.toString());
        }
    }

    /** The crop_image part of a multipart body, or the whole body when it is not multipart. */
    static byte[] image(HttpExchange ex) throws IOException {
        byte[] body = StandInServer.body(ex);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/form-data")) {
            return body.length == 0 ? null : body;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"crop_image\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : text.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9), start);
        return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
    }

    static String ocr(byte[] image) throws IOException, InterruptedException {
        File file = File.createTempFile("icr", ".img");
        try {
            Files.write(file.toPath(), image);
            Process p = new ProcessBuilder("tesseract", file.getPath(), "stdout", "-l", "chi_sim+eng")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return text;
        } finally {
            file.delete();
        }
    }

    static JSONObject fields(String text, String type, String[][] fields) throws JSONException {
        JSONObject reply = new JSONObject().put("type", type);
        for (String[] field : fields) {
            boolean code = field[0].startsWith("*");
            String value = labelled(text, field[1], field[2]);
            if (value != null && code) {
                value = value.replaceAll("\\s+", "").toUpperCase();
            }
            if (value != null && !value.isEmpty()) {
                reply.put(code ? field[0].substring(1) : field[0], value);
            }
        }
        return reply;
    }

    /** The rest of the first line that holds one of the labels (spaces inside a label allowed). */
    private static String labelled(String text, String... labels) {
        for (String line : text.split("\n")) {
            for (String label : labels) {
                Matcher m = Pattern.compile("(?<![A-Za-z])" + String.join("\\s*", label.replace(" ", "").split(""))
                        + "(?![a-z])", Pattern.CASE_INSENSITIVE).matcher(line);
                if (m.find()) {
                    return line.substring(m.end()).replaceFirst("^[\\s.:：,，]+", "").trim()
                            .replaceAll("(?<=\\p{IsHan})\\s+(?=\\p{IsHan})", "");
                }
            }
        }
        return null;
    }
}

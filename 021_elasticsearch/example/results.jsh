// The host with 020 and 021 (as ./start 020_formfactory 021_elasticsearch does, on http://127.0.0.1:8080 or the port
// of -R-Dhttp.port=..., the connection file in target/etc), and what the absent CSV and file servlets would answer:
//   csv("<form uuid>", "en")                              the form's submissions as CSV, as the results' export
//   file("<form uuid>", "<submission id>", "<field id>")  an uploaded file of a submission, from the uploads index
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.elasticsearch.client.transport.TransportClient;
import org.selveno.host.SelvenoHost;
import org.selveno.services.SpringContextSingleton;
import org.selveno.modules.formfactory.elasticsearch.csv.generate.CsvGeneration;
import org.selveno.modules.formfactory.elasticsearch.storage.FormESStorageService;

SelvenoHost.start(Integer.getInteger("http.port", 8080));

FormESStorageService storage() {
    return (FormESStorageService) SpringContextSingleton.getBean("FormESStorageService");
}

String csv(String formId, String language) throws Exception {
    TransportClient client = storage().getElasticsearchConnectionByForm(formId);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CsvGeneration.generateCSV(out, CsvGeneration.loadFieldLabels(storage(), client, List.of(), formId, language, language),
            client, formId);
    return out.toString(StandardCharsets.UTF_8);
}

String file(String formId, String submissionId, String fieldId) throws Exception {
    Map<String, Object> data = storage().getSubmissionFileData(formId, submissionId, fieldId);
    return data == null ? "no such file" : data.get("name") + " (" + data.get("mimetype") + "): "
            + new String((byte[]) data.get("blob"), StandardCharsets.UTF_8);
}

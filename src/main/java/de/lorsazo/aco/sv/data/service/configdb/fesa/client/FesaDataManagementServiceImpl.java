/*
 * Calls a remote REST data management server through a JAX-RS (Jersey) client, building each
 * request URL from baseUrl plus a fixed path. Uploads of class designs, deployment units and
 * instantiation units write the XML to a temporary file and send it as a multipart PUT, together
 * with username and architecture fields. Reads use GET and return plain text or a JSON-bound list,
 * and removal uses DELETE with a salted SHA-256 token of the server name. setBaseUrl must be
 * called before any request, because every URL getter prefixes baseUrl. Most operations treat any
 * status other than 200 as failure and throw a RuntimeException carrying the response body.
 */
package de.lorsazo.aco.sv.data.service.configdb.fesa.client;

import de.lorsazo.aco.sv.data.service.configdb.fesa.FesaDataManagementService;
import de.lorsazo.aco.sv.data.service.configdb.fesa.domain.InstantiationUnitDefinition;
import de.lorsazo.aco.sv.data.service.configdb.fesa.exception.DatabaseOperationException;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.springframework.stereotype.Component;

/**
 * FesaDataManagementClient constructs this class directly and sets its URL itself.
 */
@Component
/**
 * Fesa Web - Data management client
 */
public class FesaDataManagementServiceImpl implements FesaDataManagementService {
    /**
     * REST API commands
     */

    private final String INSTANCE_UNIT_UPLOAD = "/instance-unit/xml";
    private final String DEPLOY_UNIT_UPLOAD = "/deploy-unit/xml";
    private final String EQUIPMENT_MODEL_UPLOAD = "/equipment-model/xml";
    /**
     * Same path as the upload: uploads send PUT to it, while extraction sends GET with the deploy
     * unit and server name appended.
     */
    private final String INSTANCE_UNIT_EXTRACT = "/instance-unit/xml";
    /**
     * Base path for listing (GET with the deploy unit appended) and for deletion (DELETE with the
     * server name and its hash appended).
     */
    private final String INSTANCE_UNIT = "/instance-unit";
    private final String VERSION = "/_version";
    private final String CLEAR_TMP_TABLES = "/util/cleartmptables";
    /**
     * Hashed ahead of the server name in getSHA256FromStringWithSalt, so changing it changes every
     * removal path.
     */
    private static final String salt = "FESASALT";

    /**
     * URL of the remote server
     */
    private String baseUrl = "";

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Plain concatenation with no separator added: a base "B" gives "B/deploy-unit/xml", and a
     * base ending in a slash would give a double slash.
     */
    public String getDEPLOY_UNIT_UPLOAD() {
        return getBaseUrl() + DEPLOY_UNIT_UPLOAD;
    }

    public String getEQUIPMENT_MODEL_UPLOAD() {
        return getBaseUrl() + EQUIPMENT_MODEL_UPLOAD;
    }

    public String getINSTANCE_UNIT_UPLOAD() {
        return getBaseUrl() + INSTANCE_UNIT_UPLOAD;
    }

    public String getINSTANCE_UNIT_EXTRACT() {
        return getBaseUrl() + INSTANCE_UNIT_EXTRACT;
    }

    @Override
    public void setBaseUrl(String baseUrl) {
        // Stored as given; until it is set, the default empty string leaves bare paths such as
        // "/_version".
        this.baseUrl = baseUrl;
    }

    public String getVERSION() {
        return getBaseUrl() + VERSION;
    }

    public String getCLEAR_TMP_TABLES() {
        return getBaseUrl() + CLEAR_TMP_TABLES;
    }

    public String getINSTANCE_UNIT() {
        return getBaseUrl() + INSTANCE_UNIT;
    }

    HttpURLConnection httpURLConnection = null;

    @Override
    public void insertClassDesign(final String classDesign, final String username,
            final String architecture) {
        // Each call builds its own Client and target, so no request depends on state left by an
        // earlier one.
        Client client = ClientBuilder.newBuilder().build();
        // Registering MultiPartFeature lets Jersey write the MultiPart entity as
        // multipart/form-data.
        WebTarget server = client.target(getEQUIPMENT_MODEL_UPLOAD()).register(MultiPartFeature.class);

        // Parts are sent in the order username, architecture, then the XML file part named "file".
        MultiPart multiPart = getMultipartFromStrings(username, architecture)
              .bodyPart(getFileDataBodyPartFromXML(classDesign));

        final Response response = server.request().put(Entity.entity(multiPart, MediaType.MULTIPART_FORM_DATA));

        // Only 200 counts as success, so other 2xx codes such as 201 or 204 also throw.
        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            response.close();
        } else {
            // The server's body text is appended directly after the message, with no separator.
            throw new RuntimeException("Cannot insert Class Design" + response.readEntity(String.class));
        }
    }

    @Override
    public void insertClassDesignAsABunch(List<String> xml, String username, String architecture) {
        // Sequential, one request per design. An empty list sends nothing, and a failure stops the
        // loop with the earlier designs already inserted.
        for (String classDesign : xml) {
            insertClassDesign(classDesign, username, architecture);
        }
    }

    @Override
    public void insertDeployment(final String xmlDeployementUnit, final String username, final String architecture) {
        Client client = ClientBuilder.newBuilder().build();
        WebTarget server = client.target(getDEPLOY_UNIT_UPLOAD()).register(MultiPartFeature.class);

        MultiPart multiPart = getMultipartFromStrings(username, architecture)
              .bodyPart(getFileDataBodyPartFromXML(xmlDeployementUnit));

        final Response response = server.request().put(Entity.entity(multiPart, MediaType.MULTIPART_FORM_DATA));

        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            response.close();
        } else {
            throw new RuntimeException("Cannot insert Deployment unit" + response.readEntity(String.class));
        }

    }

    @Override
    public void insertInstantiationUnit(String xml, String username) {
        Client client = ClientBuilder.newBuilder().build();
        WebTarget server = client.target(getINSTANCE_UNIT_UPLOAD()).register(MultiPartFeature.class);

        // The literal string "null" is sent as the architecture field, because this upload takes
        // no architecture argument.
        MultiPart multiPart = getMultipartFromStrings(username, "null")
              .bodyPart(getFileDataBodyPartFromXML(xml));

        final Response response = server.request().put(Entity.entity(multiPart, MediaType.MULTIPART_FORM_DATA));

        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            response.close();
        } else {
            throw new RuntimeException("Cannot insert instantiation unit" + response.readEntity(String.class));
        }
    }

    @Override
    public void insertInstantiationUnit(final String xml, final String username, final String mode) {
        Client client = ClientBuilder.newBuilder().build();
        WebTarget server = client.target(getINSTANCE_UNIT_UPLOAD()).register(MultiPartFeature.class);

        // The mode part goes between the text fields and the file; String.valueOf turns a null
        // mode into "null".
        MultiPart multiPart = getMultipartFromStrings(username, "null")
                .bodyPart(new FormDataBodyPart("mode", String.valueOf(mode)))
                .bodyPart(getFileDataBodyPartFromXML(xml));

        final Response response = server.request().put(Entity.entity(multiPart, MediaType.MULTIPART_FORM_DATA));

        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            response.close();
        } else {
            throw new RuntimeException("Cannot insert instantiation unit" + response.readEntity(String.class));
        }
    }

    @Override
    public List<InstantiationUnitDefinition> getInstantiationUnitDefinitions(final String deployUnitName) {
        Client client = ClientBuilder.newBuilder().build();
        // path() adds the deploy unit name as one encoded segment: "DU" gives GET
        // B/instance-unit/DU.
        WebTarget server = client.target(getINSTANCE_UNIT()).path(deployUnitName);

        final Response response = server.request(MediaType.APPLICATION_JSON_TYPE).get();

        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            // The anonymous GenericType keeps the List element type at runtime, so the JSON array
            // binds to InstantiationUnitDefinition objects.
            return response.readEntity(new GenericType<List<InstantiationUnitDefinition>>() {
            });
        } else {
            throw new RuntimeException("Failed list IUs " + response.readEntity(String.class));
        }
    }

    @Override
    public String extractInstantiationUnit(final InstantiationUnitDefinition definition) {
        return extractInstantiationUnit(definition.getDeployUnitName(), definition.getServerName());
    }

    @Override
    public String extractInstantiationUnit(String deployUnitName, String serverName) {
        Client client = ClientBuilder.newBuilder().build();
        // Deploy unit "DU" and server "srv" give GET B/instance-unit/xml/DU/srv, answered as plain
        // text.
        WebTarget server = client.target(getINSTANCE_UNIT_EXTRACT()).path(deployUnitName).path(serverName);

        final Response response = server.request(MediaType.TEXT_PLAIN_TYPE).get();

        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            return response.readEntity(String.class);
        } else {
            throw new RuntimeException("Failed extract IU " + response.readEntity(String.class));
        }
    }

    @Override
    public void removeInstantiationUnit(final String servername) throws DatabaseOperationException {
        Client client = ClientBuilder.newBuilder().build();
        // The second segment is the salted hash of the same server name, so "srv" gives
        // B/instance-unit/srv/ followed by 64 hex characters.
        WebTarget server = client.target(getINSTANCE_UNIT()).path(servername).path(getSHA256FromStringWithSalt(servername));

        Response response = server.request(MediaType.TEXT_PLAIN_TYPE).delete();

        if (response.getStatus() == HttpURLConnection.HTTP_OK) {
            response.close();
        } else {
            throw new RuntimeException("Failed deleted IU " + response.readEntity(String.class));
        }
    }

    @Override
    public void clearTemporaryData() {
        Client client = ClientBuilder.newBuilder().build();
        WebTarget server = client.target(getCLEAR_TMP_TABLES());

        final Response response = server.request(MediaType.TEXT_PLAIN_TYPE).get();
        // Success is judged only by the body being exactly "Deleted", not by the HTTP status.
        if (!response.readEntity(String.class).equals("Deleted")) {
            throw new RuntimeException("Error by deleting tmp tables");
        }
    }

    @Override
    public String getVersion() {
        Client client = ClientBuilder.newBuilder().build();
        WebTarget server = client.target(getVERSION());

        final Response response = server.request(MediaType.TEXT_PLAIN_TYPE).get();
        // No status check: whatever body the server returns is passed back as the version.
        return response.readEntity(String.class);
    }

    private FileDataBodyPart getFileDataBodyPartFromXML(String xml) {
        // Each call writes a new temporary file, so every upload gets its own file part.
        return new FileDataBodyPart("file", saveTmpFileForInsert(xml));
    }

    private MultiPart getMultipartFromStrings(String username, String architecture) {
        return new FormDataMultiPart()
              .field("username", username, MediaType.TEXT_PLAIN_TYPE)
              .field("architecture", architecture, MediaType.TEXT_PLAIN_TYPE);
    }

    /**
     * Saves a tmp File object from xml
     *
     * @param xml string with a xml file content
     * @return file
     */
    private File saveTmpFileForInsert(String xml) {
        File tempFile = null;
        try {
            // Created in the default temporary directory with a "FESA" prefix and ".xml" suffix;
            // deleteOnExit removes it only when the JVM exits.
            tempFile = File.createTempFile("FESA", ".xml");
            tempFile.deleteOnExit();
            try (FileOutputStream fos = new FileOutputStream(tempFile);
                  BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                // getBytes() encodes with the platform default charset, so the bytes of non-ASCII
                // XML depend on the JVM's setting.
                bos.write(xml.getBytes());
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot write the XML to a temporary file", e);
        }
        return tempFile;
    }

    /**
     * Get SHA-256 Hashing value from String
     *
     * @param string for hashing
     * @return hashed value
     */
    public static String getSHA256FromStringWithSalt(String string) {
        String generatedPassword = null;
        try {
            // Every Java platform must provide SHA-256; if it were missing, the catch prints the
            // stack trace and null is returned.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Feeding the salt first makes the result SHA-256 over the salt bytes followed by the
            // input bytes.
            md.update(salt.getBytes());
            byte[] bytes = md.digest(string.getBytes());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                // giving a zero-padded pair: byte 0x0a becomes 0x10a, then "10a", then "0a". The
                // 32 bytes give 64 lowercase hex characters.
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            generatedPassword = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return generatedPassword;
    }
}

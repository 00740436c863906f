/*
 * Stand-in for the remote data management REST server, which can't be had here: it serves the calls that
 * FesaDataManagementServiceImpl makes and keeps what it is sent in memory. It is not the real server.
 */
package stub;

import de.lorsazo.aco.sv.data.service.configdb.fesa.client.FesaDataManagementClient;
import de.lorsazo.aco.sv.data.service.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;
import de.lorsazo.aco.sv.data.service.configdb.fesa.client.FesaDataManagementServiceImpl;
import de.lorsazo.aco.sv.data.service.configdb.fesa.domain.InstantiationUnitDefinition;

import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

@Path("/")
@Produces(MediaType.TEXT_PLAIN)
public class FesaDataManagementStubServer {
    public static final String VERSION = "data management stand-in 1.0";

    /** One uploaded document with the user and architecture it was sent with */
    public record Upload(String username, String architecture, String xml) {
    }

    public final List<Upload> classDesigns = new ArrayList<>();
    public final List<Upload> deployUnits = new ArrayList<>();
    /** instantiation units under [deploy unit name, server name] */
    public final Map<List<String>, Upload> instantiationUnits = new LinkedHashMap<>();
    /** every upload, until /util/cleartmptables empties it */
    public final List<Upload> temporary = new ArrayList<>();

    /** Serves a new stand-in at the URL of the localhost environment's properties file */
    public static HttpServer start(FesaDataManagementStubServer stub) {
        String url = FesaDataManagementClient.getInstance(DbEnvironment.LOCALHOST_GSI)
              .getDataManagementService().getBaseUrl();
        return JdkHttpServerFactory.createHttpServer(URI.create(url + "/"),
              new ResourceConfig().register(MultiPartFeature.class).register(stub));
    }

    public static void main(String[] args) throws InterruptedException {
        start(new FesaDataManagementStubServer());
        System.out.println("Stand-in server running, stop it with Ctrl-C");
        Thread.currentThread().join();
    }

    @PUT
    @Path("{kind: equipment-model|deploy-unit}/xml")
    public synchronized String putClassDesignOrDeployUnit(@PathParam("kind") String kind,
            @FormDataParam("username") String username, @FormDataParam("architecture") String architecture,
            @FormDataParam("file") String xml) {
        parse(xml);
        (kind.equals("deploy-unit") ? deployUnits : classDesigns).add(record(username, architecture, xml));
        return "Stored";
    }

    @PUT
    @Path("instance-unit/xml")
    public synchronized String putInstantiationUnit(@FormDataParam("username") String username,
            @FormDataParam("architecture") String architecture, @FormDataParam("mode") String mode,
            @FormDataParam("file") String xml) {
        Document document = parse(xml);
        List<String> key = List.of(text(document, "deploy-unit-name"), text(document, "server-name"));
        if (FesaDataManagementClient.InsertionMode.WIPE.name().equals(mode)) {
            instantiationUnits.keySet().removeIf(stored -> stored.get(0).equals(key.get(0)));
        }
        instantiationUnits.put(key, record(username, architecture, xml));
        return "Stored";
    }

    @GET
    @Path("instance-unit/xml/{deployUnitName}/{serverName}")
    public synchronized String getInstantiationUnit(@PathParam("deployUnitName") String deployUnitName,
            @PathParam("serverName") String serverName) {
        Upload iu = instantiationUnits.get(List.of(deployUnitName, serverName));
        if (iu == null) {
            throw fail(Response.Status.NOT_FOUND, "No IU of " + deployUnitName + " on " + serverName);
        }
        return iu.xml();
    }

    @GET
    @Path("instance-unit/{deployUnitName}")
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized List<InstantiationUnitDefinition> getDefinitions(
            @PathParam("deployUnitName") String deployUnitName) {
        List<InstantiationUnitDefinition> definitions = new ArrayList<>();
        for (List<String> key : instantiationUnits.keySet()) {
            if (key.get(0).equals(deployUnitName)) {
                definitions.add(new InstantiationUnitDefinition(key.get(0), key.get(1)));
            }
        }
        return definitions;
    }

    @DELETE
    @Path("instance-unit/{serverName}/{hash}")
    public synchronized String removeInstantiationUnit(@PathParam("serverName") String serverName,
            @PathParam("hash") String hash) {
        if (!hash.equals(FesaDataManagementServiceImpl.getSHA256FromStringWithSalt(serverName))) {
            throw fail(Response.Status.FORBIDDEN, "Wrong hash for " + serverName);
        }
        if (!instantiationUnits.keySet().removeIf(key -> key.get(1).equals(serverName))) {
            throw fail(Response.Status.NOT_FOUND, "No IU on " + serverName);
        }
        return "Removed";
    }

    @GET
    @Path("util/cleartmptables")
    public synchronized String clearTemporary() {
        temporary.clear();
        return "Deleted";
    }

    @GET
    @Path("_version")
    public String getVersion() {
        return VERSION;
    }

    /** Parses an uploaded document; 400 when it doesn't parse */
    private static Document parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                  .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw fail(Response.Status.BAD_REQUEST, "XML does not parse: " + e.getMessage());
        }
    }

    /** Records an upload in the temporary store first */
    private Upload record(String username, String architecture, String xml) {
        Upload upload = new Upload(username, architecture, xml);
        temporary.add(upload);
        return upload;
    }

    /** The text of the first element of that name; 400 when there is none */
    private static String text(Document document, String tag) {
        Node node = document.getElementsByTagName(tag).item(0);
        if (node == null) {
            throw fail(Response.Status.BAD_REQUEST, "IU has no " + tag);
        }
        return node.getTextContent();
    }

    private static WebApplicationException fail(Response.Status status, String message) {
        return new WebApplicationException(Response.status(status).entity(message).type(MediaType.TEXT_PLAIN).build());
    }
}

/*
 * Runs each service operation over HTTP against an in-memory FesaDataManagementStubServer started
 * once at the LOCALHOST_GSI base URL. Each test then checks either what the server recorded or
 * what the service returns. All tests share the same server object and its stores, so each test
 * uses its own deploy unit and server names, and the class design checks test membership rather
 * than whole-list equality.
 */
package de.lorsazo.aco.sv.data.service.configdb.fesa.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorsazo.aco.sv.data.service.configdb.fesa.FesaDataManagementService;
import de.lorsazo.aco.sv.data.service.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;
import de.lorsazo.aco.sv.data.service.configdb.fesa.domain.InstantiationUnitDefinition;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.FesaDataManagementStubServer;
import stub.FesaDataManagementStubServer.Upload;

/**
 * Runs the service, as a caller gets it, against the stand-in server from stubs/
 */
class FesaDataManagementServiceImplTest {
    /**
     * Nothing empties these stores between tests, so the order the tests run in must not change
     * their results.
     */
    private static final FesaDataManagementStubServer stub = new FesaDataManagementStubServer();
    private static HttpServer server;
    private static FesaDataManagementService service;

    @BeforeAll
    static void startStub() {
        server = FesaDataManagementStubServer.start(stub);
        // The service comes from the same environment whose base URL the server was started on, so
        // its calls reach this server.
        service = FesaDataManagementClient.getInstance(DbEnvironment.LOCALHOST_GSI).getDataManagementService();
    }

    @AfterAll
    static void stopStub() {
        server.stop(0);
    }

    /**
     * Builds the smallest IU that carries the two elements the server keys on; extract returns the
     * stored string unchanged, so rebuilding it with the same arguments gives the expected result.
     */
    private static String iu(String deployUnitName, String serverName) {
        return "<instantiation-unit><deploy-unit-name>" + deployUnitName + "</deploy-unit-name><server-name>"
              + serverName + "</server-name></instantiation-unit>";
    }

    @Test
    void classDesignAndDeploymentAreStoredWithUserAndArchitecture() {
        service.insertClassDesign("<equipment-model name='PowerSupply'/>", "alice", "x86_64");
        service.insertDeployment("<deploy-unit name='PowerSupply_DU'/>", "bob", "arm64");

        // Upload is a record, so contains matches by the value of username, architecture and XML
        // together.
        assertTrue(stub.classDesigns.contains(new Upload("alice", "x86_64", "<equipment-model name='PowerSupply'/>")));
        assertTrue(stub.deployUnits.contains(new Upload("bob", "arm64", "<deploy-unit name='PowerSupply_DU'/>")));
    }

    @Test
    void classDesignsAsABunchAreEachStored() {
        service.insertClassDesignAsABunch(List.of("<equipment-model name='A'/>", "<equipment-model name='B'/>"),
              "carol", "x86_64");

        assertTrue(stub.classDesigns.contains(new Upload("carol", "x86_64", "<equipment-model name='A'/>")));
        assertTrue(stub.classDesigns.contains(new Upload("carol", "x86_64", "<equipment-model name='B'/>")));
    }

    @Test
    void instantiationUnitsAreStoredAndExtracted() {
        service.insertInstantiationUnit(iu("Insert_DU", "srv1"), "dave");
        // This overload takes the insertion mode as the name of the InsertionMode enum constant;
        // with NORMAL, srv1 stays stored next to srv2.
        service.insertInstantiationUnit(iu("Insert_DU", "srv2"), "dave", FesaDataManagementClient.InsertionMode.NORMAL.name());

        assertEquals(iu("Insert_DU", "srv1"), service.extractInstantiationUnit("Insert_DU", "srv1"));
        assertEquals(iu("Insert_DU", "srv2"), service.extractInstantiationUnit("Insert_DU", "srv2"));

        // WIPE drops every IU of Insert_DU before storing the new one, so srv1 and srv2 go away
        // and only srv3 is listed.
        service.insertInstantiationUnit(iu("Insert_DU", "srv3"), "dave", FesaDataManagementClient.InsertionMode.WIPE.name());
        assertEquals(List.of("srv3"), service.getInstantiationUnitDefinitions("Insert_DU").stream()
              .map(InstantiationUnitDefinition::getServerName).toList());
    }

    @Test
    void definitionsListOnlyTheDeployUnitsIusAndExtractThem() {
        service.insertInstantiationUnit(iu("List_DU", "srvA"), "erin");
        service.insertInstantiationUnit(iu("List_DU", "srvB"), "erin");
        // An IU of another deploy unit is stored so the listing can be checked to leave it out.
        service.insertInstantiationUnit(iu("Other_DU", "srvC"), "erin");

        List<InstantiationUnitDefinition> definitions = service.getInstantiationUnitDefinitions("List_DU");

        // Expects srvA before srvB, the order in which they were inserted.
        assertEquals(List.of("srvA", "srvB"), definitions.stream().map(InstantiationUnitDefinition::getServerName).toList());
        for (InstantiationUnitDefinition definition : definitions) {
            assertEquals(iu("List_DU", definition.getServerName()), service.extractInstantiationUnit(definition));
        }
    }

    @Test
    void removedInstantiationUnitCannotBeExtracted() throws Exception {
        service.insertInstantiationUnit(iu("Remove_DU", "srvGone"), "frank");

        // Removal takes only the server name; afterwards extracting that IU must fail.
        service.removeInstantiationUnit("srvGone");

        assertThrows(RuntimeException.class, () -> service.extractInstantiationUnit("Remove_DU", "srvGone"));
    }

    @Test
    void clearTemporaryDataEmptiesTheTemporaryStore() {
        service.insertDeployment("<deploy-unit name='Tmp_DU'/>", "gina", "x86_64");

        service.clearTemporaryData();

        // Clearing empties the whole temporary store, not only the deploy unit this test uploaded.
        assertTrue(stub.temporary.isEmpty());
    }

    @Test
    void getVersionGivesTheServersVersion() {
        assertEquals(FesaDataManagementStubServer.VERSION, service.getVersion());
    }

    @Test
    void refusedUploadAndMissingIuThrowWithTheServersMessage() {
        // The unclosed element makes the XML fail to parse, so the upload is refused.
        RuntimeException refused = assertThrows(RuntimeException.class,
              () -> service.insertClassDesign("<equipment-model>", "hank", "x86_64"));
        RuntimeException missing = assertThrows(RuntimeException.class,
              () -> service.extractInstantiationUnit("No_DU", "noSrv"));

        // Both checks require that the text the server sends back with a failed request reaches
        // the exception message; the message is also passed to assertTrue so that a failure shows
        // it.
        assertTrue(refused.getMessage().contains("XML does not parse"), refused.getMessage());
        assertTrue(missing.getMessage().contains("No IU of No_DU on noSrv"), missing.getMessage());
    }
}

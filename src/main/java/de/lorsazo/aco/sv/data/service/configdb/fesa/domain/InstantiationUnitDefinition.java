package de.lorsazo.aco.sv.data.service.configdb.fesa.domain;

/**
 * Names one instantiation unit: the deploy unit it belongs to and the server it runs on.
 */
public class InstantiationUnitDefinition {
    private String deployUnitName;
    private String serverName;

    public InstantiationUnitDefinition() {
    }

    public InstantiationUnitDefinition(String deployUnitName, String serverName) {
        this.deployUnitName = deployUnitName;
        this.serverName = serverName;
    }

    public String getDeployUnitName() {
        return deployUnitName;
    }

    public void setDeployUnitName(String deployUnitName) {
        this.deployUnitName = deployUnitName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}

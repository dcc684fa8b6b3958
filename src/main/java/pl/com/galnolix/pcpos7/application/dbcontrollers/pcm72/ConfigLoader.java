package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.DbRequest;

/** The repair tool's settings file; a missing parameter is a ConfigParamException. */
class ConfigLoader {

    private final DbRequest config;

    ConfigLoader(NaprawaObrotowOpakowan1 app, String file) {
        config = DbRequest.load(file, "LocalResources", "UserConfigPath");
    }

    DbRequest getConfig() {
        return config;
    }
}

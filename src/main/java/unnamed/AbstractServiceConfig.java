package unnamed;

import java.util.ArrayList;
import java.util.List;

/** A service's settings description: the parameters its subclass lists in createParams. */
public abstract class AbstractServiceConfig implements ServiceConfig {

    protected final List<ConfigParam> params = new ArrayList<>();
    protected final DbRequest request;

    protected AbstractServiceConfig(DbRequest request) {
        this.request = request;
        createParams();
    }

    protected abstract void createParams();
}

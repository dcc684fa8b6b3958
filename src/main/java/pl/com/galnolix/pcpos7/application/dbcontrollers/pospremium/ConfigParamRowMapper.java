package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.ConfigParamMapper;
import unnamed.IdConverter;

/** A PosConfigParam row, one chunk of a POS group's parameter, as pos72db maps it. */
class ConfigParamRowMapper extends ConfigParamMapper {

  ConfigParamRowMapper(IdConverter converter) {
    super(converter);
  }
}

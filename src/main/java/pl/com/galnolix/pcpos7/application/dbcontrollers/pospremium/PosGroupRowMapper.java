package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.PosGroupMapper;
import unnamed.IdConverter;

/** A PosGroup row (PosGroupId, Name, IsDeleted, Creation, LastUpdate), as pos72db maps it. */
class PosGroupRowMapper extends PosGroupMapper {

  PosGroupRowMapper(IdConverter converter) {
    super(converter);
  }
}

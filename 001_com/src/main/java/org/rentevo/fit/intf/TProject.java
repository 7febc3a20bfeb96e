package org.rentevo.fit.intf;

import java.io.File;

/**
 * A test project as the reports see it: its system variables and its log folder.
 */
public interface TProject {

    ParameterTable getSysVars();

    File getLogFile(String name) throws DataInvalidException;
}

/*
 * Holds a list of programs together with a separate totalCount integer.
 */
package com.renrolix.hypervibe2.network.responses;

import com.renrolix.hypervibe2.model.database.Program;

import java.util.List;

public class ProgramsResponse {

    public int totalCount;
    public List<Program> programs;

}

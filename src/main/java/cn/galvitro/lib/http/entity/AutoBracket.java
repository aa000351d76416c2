/*
 * Mutable bean pairing the Integer _bracketNumber with a list of BracketParameters; Options keeps
 * one in its _autoBracket field.
 */
package cn.galvitro.lib.http.entity;

import java.io.Serializable;
import java.util.List;

public class AutoBracket implements Serializable {
    private Integer _bracketNumber;
    /**
     * The setter stores the caller's list and the getter returns that same list, so edits on
     * either side show in both.
     */
    private List<BracketParameters> _bracketParameters;

    public  AutoBracket(){
    }

    public Integer getBracketNumber() {
        return _bracketNumber;
    }

    public void setBracketNumber(Integer _bracketNumber) {
        this._bracketNumber = _bracketNumber;
    }

    public List<BracketParameters> getBracketParameters() {
        return _bracketParameters;
    }

    public void setBracketParameters(List<BracketParameters> _bracketParameters) {
        this._bracketParameters = _bracketParameters;
    }
}

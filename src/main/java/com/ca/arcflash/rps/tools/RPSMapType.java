/*
 * Holds the entry list that HashMapAdapter fills and reads.
 */
package com.ca.arcflash.rps.tools;

import java.util.ArrayList;
import java.util.List;

class RPSMapType {
    public List<RPSMapEntryType> mapEntry = new ArrayList<RPSMapEntryType>();    
}

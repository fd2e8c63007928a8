package com.prilano.phoenix.driver.dao;

import com.prilano.dao.base.DAOBasePooled;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

import javolution.util.FastList;

import oracle.jdbc.OracleTypes;

import org.apache.log4j.Logger;

public class SPGetGlobalLanguages extends DAOBasePooled {

    static final Logger log = Logger.getLogger(SPGetGlobalLanguages.class);
    
    /**
     * Stays null until a call succeeds and returns at least one language.
     */
    String[] list = null;
    
    public String[] getList() { return list; }
    
    public SPGetGlobalLanguages() {
        
        callStmt = new CallableStatement[1];
        rset = new ResultSet[1];        
    }
    
    /**
     * Process a database call.
     * @return The status returned from the DB call
     */
    public int processDatabaseCall(Connection c) throws SQLException, Exception {
        
        status=-99;
        sql = AppDAOConstants.SP_GET_GLOBAL_LANGUAGES;
        
        // Prepare callable statement
        callStmt[0] = c.prepareCall(sql);
        
        log.info("Prepared call for "+sql);
        
        // The 1st param is the return code
        callStmt[0].registerOutParameter(1, Types.INTEGER);
        
       // Then we have one output cursor
        callStmt[0].registerOutParameter(2, OracleTypes.CURSOR);

         // Execute SP
        callStmt[0].execute(); 

        if(log.isTraceEnabled()) {
        	log.trace("SP executed");
        }
        
        // And read status
        status = callStmt[0].getInt(1);

        log.info("status: " + status);
        
        // A non-zero status throws instead of returning, so the caller gets an exception and list
        // keeps its previous value.
        if(status != 0) throw new Exception("No supported languages could be loaded!");
        
        FastList<String> fList = new FastList<String>();
        // Retrieve the rowsets
          rset[0] = (ResultSet) callStmt[0].getObject(2);
          while ( rset[0].next()) {
              fList.add(rset[0].getString("LANG"));
          }
        
          // An empty cursor also throws, so list is never replaced by an empty array.
          if(fList.size() <= 0) { 
        	  throw new Exception("No supported languages found!");
          }
          //Since the result of the SP is a cursor we don't know on start up how many languages we will receive.
          //Copy the elements of the FastList into the array
          this.list = new String[fList.size()];
          // The array keeps the row order of the cursor, and each language is logged as it is
          // copied.
          for(int i=0; i<list.length; i++){
              list[i]=fList.get(i);
              log.info("lang: " + list[i]);
          }
        // Return status
        return status;
    }

    public static void main(String[] args) {

        // Set url, user and password manually
       String[] ur = { "jdbc:oracle:thin:@//10.67.41.226:1521/ivrdev.example" };
        String us = "ivr_user";
        String pw = "PASSWORD_PLACEHOLDER";

        // Create object
        SPGetGlobalLanguages sql = new SPGetGlobalLanguages();
        sql.setUrl(ur);
        sql.setUser(us);
        sql.setPassword(pw);

        // Call it
        sql.setDbMode(2); // Type 2 connection
        
        int stat = sql.invoke();
        
        log.info("Status: " + stat);
        log.info(Arrays.toString(sql.getList()));

    }
}

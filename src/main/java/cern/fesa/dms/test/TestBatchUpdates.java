package cern.fesa.dms.test;

import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.jdbc.driver.OraclePreparedStatement;

public class TestBatchUpdates
{
	/**
	 * An array of batch sizes to use during test execution.
	 *   -->  the number of entries = the number of batch values to be tested.
	 */
	private static int [] UPDATE_BATCH_SIZES_BEING_TESTED  = new int [2];
	
	/**
	 * The array to hold the timing values produced during benchmarking.
	 */
	private static long [] benchmarkTimingResults = 
		      new long [UPDATE_BATCH_SIZES_BEING_TESTED.length];
	/**
	 * SQL string for performing benchmarking startup.
	 */
	private static String BENCHMARK_START 
              = "begin runstats_pkg.rs_start; end;";
	/**
	 * SQL string for performing benchmarking stepping.
	 */
	private static String BENCHMARK_MIDDLE  
	          = "begin runstats_pkg.rs_middle; end;";
	/**
	 * SQL string for performing benchmarking stopping, taking a threshold value.
	 */
	private static String BENCHMARK_STOP  
	          = "begin runstats_pkg.rs_stop(?); end;";
	/**
	 * The prepared benchmarking statements (start, middle, stop).
	 */
	private static OracleCallableStatement [] _benchmarkStatementArray 
	                  = new OracleCallableStatement [3];
	/**
	 * Creation of the DbmsOutput oject. This gives us access to the "PRINT" 
	 * of PL/SQL anonymous blocks and DBMS stored functions.
	 */
	private static DbmsOutput              _dbmsOutput;
	/**
	 * The buffer size used when enabling the DbmsOutput.
	 */
	private static final int               DBMS_OUTPUT_BUFFER_SIZE           
	                                  = 1000000;
	/**
	 * The index into the BENCHMARK statements corresponding to the BENCHMARKING 
	 * START statement.
	 */
	private static final int               BENCHMARK_START_INDEX             = 0;
	/**
	 * The index into the BENCHMARK statements corresponding to the BENCHMARKING 
	 * MIDDLE statement.
	 */
	private static final int               BENCHMARK_MIDDLE_INDEX            = 1;
	/**
	 * The index into the BENCHMARK statements corresponding to the BENCHMARKING 
	 * STOP statement.
	 */
	private static final int               BENCHMARK_STOP_INDEX              = 2;
	/**
	 * The threshold value at which we start "warning the user" of variant results 
	 * during benchmark analysis.
	 */
	private static final int    BENCHMARK_DIFFERENCE_THRESHOLD    = 200;
	/**
	 * The number of rows being inserted during the batch update tests.  
	 */
	private static final int    NUMBER_OF_RECORDS_INSERTED        = 10000;
	public static void main (String[] args) throws SQLException
	{
		// Register the Oracle driver.
		DriverManager.registerDriver(new OracleDriver());
		
		// Check how the command was invoked
		_checkUsage(args);
		
		// Now set the values for the batch updates		
		_setBatchValues(args);		
		
		// Now get an Oracle connection.		
		OracleConnection connection = _getOracleConnection();
		
		// Now prepare the benchmark statements for execution
		_prepareBenchmarkStatements(connection);
		
		/*
		 * Now prepare the sql statement for inserting into a table.
		 * Note that we use a cast to OraclePreparedStatement for this so that
		 * we have access to the 'Oracle extensions' to PreparedStatement that  
		 * OraclePreparedStatement provides... such as 'setExecuteBatch()'.
		 */
		String stmtString = "insert into t1 values ( ? )";
		OraclePreparedStatement stmt = (OraclePreparedStatement) 
		                           connection.prepareStatement(stmtString);
	
		long       updateCount;
		/*
		 * Now start the benchmarking.
		 */
		updateCount = 0L;
		// Starts runstats before the first batch size is run, so the first interval covers only
		// run k == 0.
		_benchmarkStatementArray[BENCHMARK_START_INDEX].execute();
		/*
		 * Now for looping to get timings for each test case...
		 */
		for (int k = 0; k < UPDATE_BATCH_SIZES_BEING_TESTED.length; k ++)
		{
			
			// Now set the current Batch Size for the updates.
			stmt.setExecuteBatch (UPDATE_BATCH_SIZES_BEING_TESTED[k]);
			
			// This is just to test whether Java timer based measurements 
			// functions as expected
			long startTime = System.currentTimeMillis();
			/* 
			 * Now for doing the insert of rows into a table: calls to 
			 * 'executeUpdate' followed by a final call to 'sendBatch'.
			 */
			updateCount = 0L;
			// With setExecuteBatch(n), executeUpdate queues rows and reports rows sent only when n
			// are pending, so the per-call counts vary; sendBatch below sends the remainder.
			for (int i = 0; i < NUMBER_OF_RECORDS_INSERTED; i ++) {
				stmt.setString (1, "hi" + i);
				updateCount += stmt.executeUpdate();									
			}				
			// Sends any rows still queued, e.g. 10000 rows with batch size 300 leave 100 pending
			// after the loop.
			updateCount += stmt.sendBatch ();
			// The timer stops only after sendBatch, so the time includes the final partial batch.
			long endTime = System.currentTimeMillis();
			
			/*
			 * Now continue the benchmarking 
			 * by performing the 'middle'.
			 */
			if (k == 0)
				_benchmarkStatementArray[BENCHMARK_MIDDLE_INDEX].execute();	
			/*
			 * Now calculate the difference between start and end times.
			 */
			long timeTaken = endTime - startTime;
			// Entries follow UPDATE_BATCH_SIZES_BEING_TESTED by index; both arrays have length 2.
			benchmarkTimingResults[k] = timeTaken;
		}
		/*
		 * Now finish the benchmarking.
		 */
		_benchmarkStatementArray[BENCHMARK_STOP_INDEX].execute();	
		
		/*
		 * Now print the benchmark results to standard output.
		 */
		_printBenchmarkResults();
		
		// Now to commit the batches
		connection.commit();		
		// The commit above covers the rows from both batch sizes together, since autocommit is
		// off.
		System.out.println("----Java Timer based results begin\n");
		/*
		 * Now for printing current timings for each test case...
		 */
		for (int i = 0; i < UPDATE_BATCH_SIZES_BEING_TESTED.length; i ++)
		{		
			System.out.println ("Time taken for inserting " 
					             + NUMBER_OF_RECORDS_INSERTED
					             + " with a batch size of " 
					             + UPDATE_BATCH_SIZES_BEING_TESTED[i] + " = "
					             + benchmarkTimingResults[i]);
			System.out.flush();
		}
		System.out.println("----Java Timer based results end\n");			

		// Now close the cursor
		stmt.close();
		// Now close the benchmark statement as well.
		_closeBenchmarkStatements(connection);
		// Now close the Connection
		connection.close();

	}
	/**
	 * Closes all three statements; it assumes _prepareBenchmarkStatements filled every slot, or it
	 * throws NullPointerException.
	 */
	private static void _closeBenchmarkStatements(OracleConnection connection) 
	                                                   throws SQLException
	{
		for (int i= 0; i < _benchmarkStatementArray.length; i++)
			_benchmarkStatementArray[i].close();
	}
	/**
	 * Method to prepare database statements for benchmarking the code.
	 * @param connection the database Connection to use.
	 * @throws SQLException 
	 */
	private static void _prepareBenchmarkStatements (OracleConnection connection) 
	                                                  throws SQLException
	{
		/*
		 * Now get callable statements from an Oracle connection for
		 * the benchmarking calls.
		 */
		_benchmarkStatementArray[BENCHMARK_START_INDEX] = 
			(OracleCallableStatement) connection.prepareCall(BENCHMARK_START);
		_benchmarkStatementArray[BENCHMARK_MIDDLE_INDEX] = 
			(OracleCallableStatement) connection.prepareCall(BENCHMARK_MIDDLE);
		_benchmarkStatementArray[BENCHMARK_STOP_INDEX] = 
			(OracleCallableStatement) connection.prepareCall(BENCHMARK_STOP);
		/*
		 * Now set up the threshold value. If the difference in result is 
		 * greater than the threshold value, a warning message will be shown.
		 */
		_benchmarkStatementArray[BENCHMARK_STOP_INDEX].setInt(1, BENCHMARK_DIFFERENCE_THRESHOLD);
		// DBMS output is enabled before any benchmark call runs, so rs_stop's printout stays
		// buffered until _printBenchmarkResults reads it.
		_dbmsOutput = new DbmsOutput( connection );
		_dbmsOutput.enable( DBMS_OUTPUT_BUFFER_SIZE );
	}
	/**
	 * Method to check the command line; aborts the application unless 
	 * exactly two values are provided.
	 * @param args the command line arguments
	 */
	private static void _checkUsage(String [] args)
	{			
		// Exactly two arguments are needed because _setBatchValues reads args[0] and args[1] and
		// the arrays hold two entries.
		int argc = args.length;
		
		if (argc!= 2) {
			System.out.println ("usage: java TestBatchUpdates <batch1> <batch2>");
			System.out.flush();
			System.exit(1);
		}
	}
	private static OracleConnection _getOracleConnection() throws SQLException
	{
		String connectionURL = "jdbc:oracle:thin:@db.example:1521:apps";
		OracleConnection connection = 
			(OracleConnection) DriverManager.getConnection
		                         (connectionURL,
		                          "benchmark",
		                          "<password>");

		/* 
		 * Now we disable AUTOCOMMIT of individual SQL statements. 
		 * For our performances experiments, we'll want fine control of the 
		 * start and end points of batches of such statements...
		 */

		connection.setAutoCommit(false);
		// Autocommit is off, so nothing inserted is kept unless the caller commits.
		return connection;
	}
	private static void _setBatchValues(String [] args)
	{
		// A non-numeric argument throws NumberFormatException here, before any statement is run.
		int firstBatchValue = Integer.parseInt(args[0]);
		int secondBatchValue = Integer.parseInt(args[1]);
		UPDATE_BATCH_SIZES_BEING_TESTED[0] = firstBatchValue;
		UPDATE_BATCH_SIZES_BEING_TESTED[1] = secondBatchValue;
		System.out.println ("First batch value = " + UPDATE_BATCH_SIZES_BEING_TESTED[0]);
		System.out.flush();
	    System.out.println ("Second batch value = " + UPDATE_BATCH_SIZES_BEING_TESTED[1]);
		System.out.flush();
	}

	/**
	 * Method to print output from the benchmarking statements
	 * @throws SQLException on a database error
	 */
	private static void _printBenchmarkResults() throws SQLException
	{

		        // Show must come before close, since close ends access to the buffered output.
		        _dbmsOutput.show();
				_dbmsOutput.close();
	}

}

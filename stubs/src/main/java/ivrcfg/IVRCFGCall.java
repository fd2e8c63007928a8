/*
 * Stand-in for the Oracle IVRCFG database, which can't be had here: the stored functions getIVRCfg,
 * getLangs and dbaccess, run as parameterised SELECTs on the H2 tables. The status comes back at
 * parameter 1 and each ref cursor as a ResultSet at its OUT parameter.
 */
package ivrcfg;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class IVRCFGCall {

	private final Connection db;
	private final String function;
	private final Map<Integer, String> in = new HashMap<Integer, String>();
	private final Map<Integer, Object> out = new HashMap<Integer, Object>();
	private final List<PreparedStatement> statements = new ArrayList<PreparedStatement>();

	private IVRCFGCall(Connection db, String sql) {
		this.db = db;
		// "{?=call IVRCFG.getLangs(?)}" calls getLangs
		this.function = sql.substring(sql.indexOf("IVRCFG.") + 7, sql.indexOf('('));
	}

	static CallableStatement prepare(Connection db, String sql) {
		final IVRCFGCall call = new IVRCFGCall(db, sql);
		return (CallableStatement) Proxy.newProxyInstance(CallableStatement.class.getClassLoader(), new Class<?>[] { CallableStatement.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "setString":
				call.in.put((Integer) args[0], (String) args[1]);
				return null;
			case "registerOutParameter":
				// Registrations are ignored here, and each function fills its own fixed OUT
				// positions; JDBC instead requires every OUT parameter to be registered before the
				// statement runs.
				return null;
			case "execute":
				call.out.put(1, call.execute());
				return Boolean.FALSE;
			case "getInt":
			case "getObject":
				return call.out.get(args[0]);
			case "close":
				for (PreparedStatement ps : call.statements) ps.close();
				return null;
			default:
				// Any other method, such as getString or setInt, throws
				// SQLFeatureNotSupportedException in this stub, although a JDBC driver's
				// CallableStatement supports those methods.
				throw new SQLFeatureNotSupportedException(method.getName());
			}
		});
	}

	/**
	 * runs the function, puts its cursors into out and returns its status
	 */
	private int execute() throws SQLException {
		switch (function) {
		case "getLangs":
			out.put(2, query("SELECT lang FROM lang ORDER BY lang"));
			return 0;
		case "getIVRCfg": {
			Object service = service(in.get(2));
			if (service == null) return -1;
			Object active = value("SELECT active_ynflag FROM service_config WHERE service_id = ?", service);
			if (active == null) return -2;
			if (!"Y".equals(active)) return -3;
			out.put(4, query("SELECT service_id, root_node_id, langcode, environment FROM service_config WHERE service_id = ?", service));
			out.put(5, query("SELECT id, node_name, node_type_code, transfer_pn, is_root_ynflag, sp_name, transfer_type_code FROM node WHERE service_id = ? ORDER BY id", service));
			out.put(6, query("SELECT e.id, e.start_node_id, e.decision_value, e.recognition_code, e.end_node_id FROM exit_option e JOIN node n ON n.id = e.start_node_id WHERE n.service_id = ? ORDER BY e.id", service));
			out.put(7, query("SELECT p.node_id, p.prompt_type_code, p.language_code, p.sequence_number, p.prompt_text, p.extension FROM prompt p JOIN node n ON n.id = p.node_id WHERE n.service_id = ? ORDER BY p.node_id, p.language_code, p.prompt_type_code, p.sequence_number", service));
			out.put(8, query("SELECT node_id, prop_type_name, prop_value FROM node_property WHERE service_id = ?", service));
			return 0;
		}
		case "dbaccess": {
			Object service = service(in.get(3));
			if (service == null) return -1;
			out.put(6, query("SELECT id, node_name, transfer_pn, sp_name, transfer_type_code FROM node WHERE service_id = ? ORDER BY id", service));
			out.put(7, query("SELECT id, start_node_id, end_node_id, decision_value, recognition_code FROM exit_option WHERE start_node_id = ? AND decision_value = ?", in.get(2), in.get(5)));
			out.put(8, query("SELECT node_id, prompt_type_code, language_code, sequence_number, prompt_text, extension FROM prompt WHERE node_id = ? ORDER BY language_code, prompt_type_code, sequence_number", in.get(2)));
			return 0;
		}
		default:
			throw new SQLException("IVRCFG." + function + " does not exist");
		}
	}

	/**
	 * the service the DNIS is provisioned to, or null
	 */
	private Object service(String dnis) throws SQLException {
		return value("SELECT service_id FROM dnis_service WHERE dnis = ?", dnis);
	}

	private ResultSet query(String sql, Object... params) throws SQLException {
		PreparedStatement ps = db.prepareStatement(sql);
		statements.add(ps);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps.executeQuery();
	}

	private Object value(String sql, Object... params) throws SQLException {
		ResultSet rs = query(sql, params);
		return rs.next() ? rs.getObject(1) : null;
	}
}

/*
 * One context is booted for the whole class, so every test shares the same H2 database. Row counts
 * are therefore checked relative to a count taken first, not as absolute values.
 */
package com.zenronix.uda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenronix.uda.core.Condition;
import com.zenronix.uda.service.DataService;
import com.zenronix.uda.service.QueryForService;
import com.zenronix.uda.service.S;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** Jobs 3 to 5: JDBC services over H2 (MODE=Oracle) as jdbc-services.xml declares them. */
public class JdbcTest {

	@BeforeClass
	public static void boot() {
		new ClassPathXmlApplicationContext("jdbc-context.xml");
	}

	@Test
	public void crudQueriesPagesAndBatches() throws Exception {
		DataService<User> users = S.get(User.class);
		QueryForService queryFor = users.queryFor();
		int before = queryFor.queryForInt(null);
		Serializable id = users.create(new User("ann"));
		users.create(new User("bob"));
		users.create(new User("cid"));
		// A null condition and Condition.empty() both run the default count query: before + 3
		// after three creates.
		assertEquals(before + 3L, (long) queryFor.queryForLong(Condition.empty()));

		User ann = users.get(id);
		ann.name = "amy";
		assertEquals(1, users.update(ann));
		assertEquals(id, users.queryFirst(Condition.build("byName").filter("name", "amy")).id);
		assertEquals(Arrays.asList("amy", "bob"), queryFor.queryForList(Condition.build("names").filter("prefix", "%"), String.class).subList(0, 2));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-01-02 03:04:05"),
				queryFor.queryForDate(Condition.build("created").filter("id", id)));

		List<User> all = users.query(null);
		// The test expects arguments 1 and 2 to return the rows at offsets 1 and 2 of the full
		// list. This holds both here and for the named "paged" query below.
		List<User> page = users.page(Condition.empty(), 1, 2);
		assertEquals(2, page.size());
		assertEquals(all.get(1).id, page.get(0).id);
		page = users.page(Condition.build("paged"), 1, 2);
		assertEquals(2, page.size());
		assertEquals(all.get(2).id, page.get(1).id);

		assertEquals(1, users.update(Condition.build("rename").filter("from", "bob").filter("to", "ben")));
		// The entity supplies the new name "ada" to the "rename" query, which is limited by the id
		// filter.
		assertEquals(1, users.batch(Condition.build("rename").filter("id", id), new User("ada")));
		assertEquals("ada", users.get(id).name);
		// pBatch runs the query once for each entity, so 2 rows change and the last entity's name,
		// "amy", remains.
		assertEquals(2, users.pBatch(Condition.build("rename").filter("id", id), Arrays.asList(new User("abe"), new User("amy"))));
		assertEquals("amy", users.get(id).name);
		assertEquals(1, users.remove(Condition.build("byName").filter("name", "ben")));
		assertEquals(1, users.remove(id));
		assertNull(users.get(id));
		// Three users were created, and two were removed ("ben" and the renamed one), leaving a
		// net gain of 1.
		assertEquals(before + 1, (int) queryFor.queryForInt(null));
	}

	@Test
	public void idsComeFromTheSequenceOrAnIdGeneratorBean() {
		User user = new User("seq");
		Serializable id = S.get(User.class).create(user);
		assertEquals(user.id, id);
		// Each create takes the next sequence value, so the second id is the first plus one.
		assertEquals(user.id + 1, S.get(User.class).create(new User("seq")));

		Account account = new Account(null, "max");
		// Account ids come from the maxId generator's query, the highest id plus one, and create
		// writes the id back into the entity.
		id = S.get(Account.class).create(account);
		assertEquals(account.id, id);
		assertEquals(account.id + 1, S.get(Account.class).create(new Account(null, "max")));
	}

	@Test
	public void staleUpdateChangesNoRow() {
		DataService<Account> accounts = S.get(Account.class);
		Account account = new Account(null, "lock");
		account.reserve = "v0";
		Serializable id = accounts.create(account);
		Account fresh = accounts.get(id);
		Account stale = accounts.get(id);
		fresh.name = "one";
		assertEquals(1, accounts.update(fresh));
		stale.name = "two";
		// The stale copy still holds the old consistency value, so its update matches no row and
		// returns 0.
		assertEquals(0, accounts.update(stale));
		assertEquals("one", accounts.get(id).name);
		// The test expects the successful update to have advanced fresh's consistency value, so
		// fresh can update again.
		assertEquals(1, accounts.update(fresh));
	}
}

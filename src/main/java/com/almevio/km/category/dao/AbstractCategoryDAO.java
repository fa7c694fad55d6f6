/*
 * Implements the shared JDBC storage for categories and for the links between files and
 * categories. The database-specific subclasses supply only the category file counts and the page
 * wrapping. Every statement goes through the inherited jdbcTemplate with positional parameters.
 * Category rows are written through setProperties(PreparedStatement, Category) and read back
 * through setProperties(Category, ResultSet) or CategoryRowMapper, which read the same four
 * columns. Link rows live in the separate KMS_FILE_CATEGORY_SET table, each with its own generated
 * id. Most methods log their SQL at debug level, and those with a try block rethrow any failure
 * unchanged.
 */
package com.almevio.km.category.dao;

import com.almevio.km.category.model.Category;
import com.almevio.km.category.model.CategoryFileCount;
import com.almevio.km.common.dao.AbstractJdbcBaseDAO;
import com.almevio.km.common.model.IEntity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public abstract class AbstractCategoryDAO extends AbstractJdbcBaseDAO implements CategoryDAO {
	private static final Logger log = LoggerFactory.getLogger(AbstractCategoryDAO.class);
	public AbstractCategoryDAO() {
        super.tableName = "KMS_Category";
    }
	@Override
	public IEntity create(IEntity entity) throws Exception {
		final Category category = (Category) entity;
		// The INSERT names no columns, so the four placeholders fill the table's columns in table
		// order. That order must be ID, NAME, PARENTID, DOMAINID to match setProperties.
		String sql = "INSERT INTO " + getFullTableName() + " VALUES (?,?,?,?)";
		log.debug("{}", sql);
		try {
			jdbcTemplate.update(sql, new PreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement stmt) throws SQLException {
					setProperties(stmt, category);
				}
			});
		} catch (Exception e) {
			throw e;
		}
		return entity;
	}

	 /**
	  * Links one file to one category and gives the link row a fresh random UUID as its ID.
	  * Nothing here checks for an existing link, so calling this twice for the same pair adds a
	  * second row.
	  */
	 public void insertFileCategory(final String fileId,final  String categoryId) throws Exception {
	        String sql = "INSERT INTO "+ getSchema() +"KMS_FILE_CATEGORY_SET (ID,FILE_ID,CATEGORY_ID) VALUES (?,?,?)";
	        log.debug("{}", sql);
	        try {
	            jdbcTemplate.update(sql, new PreparedStatementSetter() {
	                @Override
	                public void setValues(PreparedStatement stmt) throws SQLException {
	                    stmt.setString(1,UUID.randomUUID().toString());
	                    stmt.setString(2, fileId);
	                    stmt.setString(3, categoryId);
	                }
	            });
	        } catch (Exception e) {
	            throw e;
	        }
	 }

	@Override
	public void remove(String id) throws Exception {
		// One statement deletes the category and every row whose PARENTID equals that id. Direct
		// children are removed with it, but their own children are not touched.
		String sql = "DELETE FROM " + getFullTableName() + " WHERE ID=? OR PARENTID=?";
		try {
			log.debug("{}", sql);
			 jdbcTemplate.update(sql,new Object[]{id,id});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

    /**
     * Removes every category link of the given file, whatever category each link points to.
     */
    public void deleteByFileId(String id) {
		   String sql = "DELETE FROM " + getSchema() + " KMS_FILE_CATEGORY_SET  WHERE FILE_ID=?";
	        try {
	            log.debug("{}", sql);
	            jdbcTemplate.update(sql, new Object[]{id});
	        } catch (Exception e) {
	            e.printStackTrace();
	            throw e;
	        }
    }

    /**
     * Removes only the single link that matches both the file id and the category id.
     */
    public void deleteByFileIdAndCategoryId(String fileId,String categoryId){
		   String sql = "DELETE FROM " + getSchema() + " KMS_FILE_CATEGORY_SET  WHERE FILE_ID=? AND CATEGORY_ID=?";
	        try {
	            log.debug("{}", sql);
	            jdbcTemplate.update(sql, new Object[]{fileId,categoryId});
	        } catch (Exception e) {
	            e.printStackTrace();
	            throw e;
	        }
   }

	@Override
	public IEntity update(IEntity entity) throws Exception {
		final Category category = (Category) entity;
		// ID is bound last because it sits in the WHERE clause. If no row has that ID, nothing
		// changes and the entity is still returned as given.
		String sql = "UPDATE " + getFullTableName() + " SET NAME=?,PARENTID=?,DOMAINID=? WHERE ID=?";
		log.debug("{}", sql);
		try {
			jdbcTemplate.update(sql, new PreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement stmt) throws SQLException {
					stmt.setString(1, category.getName());
					stmt.setString(2,category.getParentId());
					stmt.setString(3,category.getDomainId());
					stmt.setString(4,category.getId());
				}
			});
		} catch (Exception e) {
			throw e;
		}
		return entity;
	}

	@Override
	public IEntity find(String id) throws Exception {
		String sql = "SELECT * FROM " + getFullTableName() + " WHERE ID=?";
		log.debug("{}", sql);
		try {
			Category category = jdbcTemplate.query(sql,new Object[]{id},new ResultSetExtractor<Category>(){
				@Override
				public Category extractData(ResultSet rs) throws SQLException, DataAccessException {
					Category result = null;
					if(rs.next()) {
						result = new Category();
						setProperties(result,rs);
					}
					return result;
				}
			});
			return category;
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

    /**
     * If several categories share the name, only the first row the database returns is used. No
     * match yields null.
     */
    public Category findCategoryByName(String name) throws Exception {
        String sql = "SELECT * FROM " + getFullTableName() + " WHERE NAME=?";
        log.debug("{}", sql);
        try {
            Category category = jdbcTemplate.query(sql,new Object[]{name},new ResultSetExtractor<Category>(){
                @Override
                public Category extractData(ResultSet rs) throws SQLException, DataAccessException {
                    Category result = null;
                    if(rs.next()) {
                        result = new Category();
                        setProperties(result,rs);
                    }
                    return result;
                }
            });
            return category;
        }catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

	 /**
	  * Returns every category across all domains, mapped by CategoryRowMapper. An empty table
	  * gives an empty list.
	  */
	 public  List<Category> getCategoryList()  {
        String sql="SELECT * FROM "+ getSchema() +"KMS_CATEGORY";
        List<Category> listCategorys = jdbcTemplate.query(sql,new CategoryRowMapper());
        return listCategorys;
	 }

    /**
     * Only DOMAINID is filtered, so this returns every category of the domain at any depth, not
     * just the top-level ones.
     */
    public  List<Category> getCategoryParentList(String domainId)  {
    	 String sql="SELECT * FROM "+ getSchema() +"KMS_CATEGORY WHERE "+ " DOMAINID = ?";
         List<Category> listCategorys = jdbcTemplate.query(sql,new CategoryRowMapper(),new Object[]{domainId});
   	     return listCategorys;
   }

    /**
     * Returns the direct children of parentId within the domain. A null parentId binds as PARENTID
     * = NULL, which in SQL matches no row.
     */
    public List<Category> getCategoryChildrenList(String parentId, String domainId){
   	     String sql="SELECT * FROM "+ getSchema() +"KMS_CATEGORY WHERE PARENTID = ? AND DOMAINID = ?";
         List<Category> listCategorys = jdbcTemplate.query(sql,new CategoryRowMapper(),new Object[]{parentId,domainId});
   	     return listCategorys;
   }

	/**
	 * Binds the category in INSERT column order. An SQLException is printed and not rethrown, so
	 * create still runs the update with whatever was bound.
	 */
	void setProperties(PreparedStatement stmt, Category category) {
		try {
			stmt.setString(1,category.getId());
			stmt.setString(2,category.getName());
			stmt.setString(3,category.getParentId());
			stmt.setString(4,category.getDomainId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies the four columns into an existing category. As in the method above, an SQLException
	 * is printed rather than thrown, which leaves the later fields unset.
	 */
	void setProperties(Category category,ResultSet rs) {
		try {
			category.setId(rs.getString("ID"));
			category.setName(rs.getString("NAME"));
			category.setParentId(rs.getString("PARENTID"));
			category.setDomainId(rs.getString("DOMAINID"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Maps the same four columns as setProperties(Category, ResultSet). Unlike that method, it
	 * lets an SQLException reach the JdbcTemplate instead of catching it.
	 */
	public class CategoryRowMapper implements RowMapper<Category> {
        @Override
        public Category mapRow(ResultSet rs, int rowNum) throws SQLException {
            Category category = new Category();
            category.setId(rs.getString("ID"));
            category.setName(rs.getString("NAME"));
            category.setParentId(rs.getString("PARENTID"));
            category.setDomainId(rs.getString("DOMAINID"));
            return category;
        }
    }
	/**
	 * Reads the categoryName and count aliases that each subclass's listFileCategoryCount query
	 * produces.
	 */
	public class FileCategoryCountRowMapper implements RowMapper<CategoryFileCount> {
        @Override
        public CategoryFileCount mapRow(ResultSet rs, int rowNum) throws SQLException {
            CategoryFileCount categoryFileCount = new CategoryFileCount();
            categoryFileCount.setCategoryName(rs.getString("categoryName"));
            categoryFileCount.setCount(rs.getInt("count"));
            return categoryFileCount;
        }
    }
}

/*
 * Supplies the transaction manager used for annotation-driven transactions, as a JDBC manager over
 * the injected DataSource.
 */
package com.almevio.conf;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.TransactionManagementConfigurer;

public class KmAppConfig implements TransactionManagementConfigurer {
    /**
     * Optional injection: if no DataSource bean exists, the field stays null and is passed as null
     * to the manager.
     */
    @Autowired(required = false)
    private DataSource kmDataSource;

    public KmAppConfig() {
        System.err.println("bad girl, KmAppConfig");
    }

    @Override
    public PlatformTransactionManager annotationDrivenTransactionManager() {
        return new DataSourceTransactionManager(kmDataSource);
    }
}

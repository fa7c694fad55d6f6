/*
 * Declares an interface with no members, so implementing it adds no obligations.
 */
package com.almevio.km.common.service;

public interface RuntimeFeignService {

}

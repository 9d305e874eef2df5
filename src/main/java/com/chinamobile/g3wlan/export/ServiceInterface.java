package com.chinamobile.g3wlan.export;

import java.util.List;

/**
 * <p>Title: ServiceInterface</p>
 * <p>Description: 服务认证模块接口。</p>
 */
public interface ServiceInterface
{
	/**
	 * initialize方法。
	 * @return int 初始化结果。
	 */
	public int initialize();

	/**
	 * uninitialize方法。
	 */
	public void uninitialize();

	/**
	 * login方法。
	 * @param userName 用户名。
	 * @param passWord 密码。
	 * @param category 用户类型。
	 * @param times 重试次数。
	 * @return int 登录结果。
	 */
	public int login(String userName, String passWord, String category, int times);

	/**
	 * logout方法。
	 * @return int 注销结果。
	 */
	public int logout();

	/**
	 * getStatus方法。
	 * @return int 用户状态。
	 */
	public int getStatus();

	/**
	 * getProfile方法。
	 * @param itemName 配置项名称。
	 * @return List 配置表。
	 */
	public List getProfile(String itemName);

	/**
	 * modifyProfile方法。
	 * @param itemName 配置项名称。
	 * @param keyValue 关键字。
	 * @param item 配置项内容。
	 * @return int 修改结果。
	 */
	public int modifyProfile(String itemName, String keyValue, String item);

	/**
	 * cancelLogin方法。
	 * @return int 用户状态(未登录)。
	 */
	public int cancelLogin();

	/**
	 * eWalkLogout方法。
	 * @return int 用户状态(未登录)。
	 */
	public int eWalkLogout();

	/**
	 * getReason方法。
	 * @return List 用户状态(未登录)原因。
	 */
	public List getReason();
}

package com.dorvavia.application.config.model.models;

/**
 * A bean with a name and an age; equal to beans of the same class with equal name and age.
 */
public class SimpleBean {
	private String name;
	private int age;

	public SimpleBean() {
	}

	public SimpleBean(String name, int age) {
		this.name = name;
		this.age = age;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [name=" + name + ", age=" + age + "]";
	}

	@Override
	public int hashCode() {
		return 31 * age + ((name == null) ? 0 : name.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		SimpleBean other = (SimpleBean) obj;
		return age == other.age && (name == null ? other.name == null : name.equals(other.name));
	}
}

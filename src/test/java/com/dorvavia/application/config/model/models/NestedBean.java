package com.dorvavia.application.config.model.models;

/**
 * A bean holding a name, a SimpleBean and a ListBean. Equality looks at name and simple only:
 * a model of this type always holds a (possibly empty) list child, so list is set on apply.
 */
public class NestedBean {
	private String name;
	private SimpleBean simple;
	private ListBean list;

	public NestedBean() {
	}

	public NestedBean(String name, SimpleBean simple) {
		this.name = name;
		this.simple = simple;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SimpleBean getSimple() {
		return simple;
	}

	public void setSimple(SimpleBean simple) {
		this.simple = simple;
	}

	public ListBean getList() {
		return list;
	}

	public void setList(ListBean list) {
		this.list = list;
	}

	@Override
	public String toString() {
		return "NestedBean [name=" + name + ", simple=" + simple + ", list=" + list + "]";
	}

	@Override
	public int hashCode() {
		int result = (name == null) ? 0 : name.hashCode();
		return 31 * result + ((simple == null) ? 0 : simple.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		NestedBean other = (NestedBean) obj;
		return (name == null ? other.name == null : name.equals(other.name))
				&& (simple == null ? other.simple == null : simple.equals(other.simple));
	}
}
